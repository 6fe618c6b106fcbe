/*
 * Contract for deleting a session remotely and locally, runnable as a use case.
 */
package com.obladex.prometheus.domain.deletesession;

import com.obladex.prometheus.domain.UseCase;

public interface DeleteSessionUseCase extends UseCase {
    void deleteFromRemote();
    void deleteFromLocal();

}
