package ValvoTo;

/** How far the metadata analysis of a statement got; Complete statements need no optimization. */
public enum AnalysisState implements ExecutionContext {
    None, Partial, Complete
}
