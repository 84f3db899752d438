/*
 * Checked exception with an optional reason message.
 */
package ValvoTo;

public class CommandException extends Exception {
	public CommandException() {
		super();
	}

	public CommandException(String reason) {
		super(reason);
	}
}
