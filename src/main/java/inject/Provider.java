package inject;

import injection.ValueProvider;

/**
 * Adds nothing to ValueProvider.
 */
public interface Provider<T> extends ValueProvider<T> {}
