/*
 * Callback interface with start, result and stop notifications, plus getters for a PermissionX
 * explain scope and forward scope.
 */
package callback;

import java.util.List;

import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

public interface Listener {
    void onStart();
    void onResult(List resolveInfoList);
    void onStop();
    ExplainScope getHandler();
    ForwardScope getState();
}
