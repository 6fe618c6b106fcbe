// Stand-in for Helpshift's HSCallable (support-desk service).
package com.helpshift;

import java.util.HashMap;

public interface HSCallable {

    HashMap<String, Object> call();
}
