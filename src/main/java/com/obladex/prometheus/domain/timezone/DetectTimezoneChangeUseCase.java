/*
 * Timezone-change use case: compares two offsets, builds a change record from them, pushes it to
 * the server and writes the new offset into settings.
 */
package com.obladex.prometheus.domain.timezone;

import com.obladex.prometheus.domain.UseCase;
import com.obladex.prometheus.model.TimelineSession;

public interface DetectTimezoneChangeUseCase extends UseCase{
    boolean isTimezoneChanged(int currentOffset, int latestOffset);

    TimelineSession createTimezoneChange(int currentOffset, int latestOffset);

    void pushTimezoneChangesToServer(TimelineSession timezoneChange);

    void createSettingsChange(int timezoneOffset);

}
