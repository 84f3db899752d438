package ValvoTo;

/**
 * Options that a provider sets on its connections (Config.setOption), read with
 * ConnectionContext2.getOption.
 */
public enum ConnectionOption {
  /** The name of the property that plays the role of QueryPassthrough for this provider. */
  QueryPassthroughAlternativeName,
  /** The culture that the provider's values are written in, when the connection names none. */
  CultureName
}
