package ValvoTo;

import java.util.List;

/**
 * A procedure call whose arguments are given in order: EXEC proc(1, @p).
 */
public interface SelectSource {
    List<? extends Object> getArguments();
}
