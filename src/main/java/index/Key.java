package index;

/**
 * Key under which records are looked up.
 */
public interface Key {
}
