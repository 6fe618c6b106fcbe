/*
 * Declares the save steps: a change check, a duration check and the upload.
 */
package com.obladex.prometheus.domain.savesession;

import com.obladex.prometheus.domain.UseCase;

public interface SaveSessionUseCase extends UseCase {
    boolean checkChanged();

    boolean checkDuration();

    void uploadToServer();
}
