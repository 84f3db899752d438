package ValvoTo;

/**
 * The parameters bound to a statement, in order, with their directions (in, out, in-out, return).
 */
public class ParamList extends NodeList<NamedParam> {
}
