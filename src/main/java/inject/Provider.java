package inject;

/**
 * Adds nothing to javax.inject.Provider.
 */
public interface Provider<T> extends javax.inject.Provider<T> {}
