package datastore;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;

/**
 * Exposes the data as a Flow and changes it through a transform passed to updateData.
 */
public interface DataStore {

    /**
     * Provides a flow of the current data in the DataStore.
     */
    Flow getData();

    /**
     * Updates the DataStore data with the given transform.
     * <p>
     * @param transform Update to apply to the data.
     */
    Object updateData(Function2 transform, Continuation continuation);

}
