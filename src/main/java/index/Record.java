package index;

/**
 * A record held in an index.
 */
public interface Record {
}
