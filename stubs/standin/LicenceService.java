// Stand-in for the licence app's unlock service: the licence app (package R.string.licencePackageName)
// is another program and is not rebuilt. PuzzleActivity binds it with the action
// "com.taldetor.android.puzzle.IUnlockPuzzleRemoteService" and asks isUnlocked(its package); this
// service always refuses, so the ads stay. It is not in the app's manifest: a test
// registers it for the licence package with Robolectric's ShadowPackageManager and binds its binder.
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.taldetor.android.puzzle.IUnlockPuzzleRemoteService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceService extends Service {

    public static final String ACTION = IUnlockPuzzleRemoteService.class.getName();

    private static final List<String> asked = new CopyOnWriteArrayList<String>();

    private final IUnlockPuzzleRemoteService.Stub binder = new IUnlockPuzzleRemoteService.Stub() {
        @Override
        public String isUnlocked(String packageName) {
            asked.add(packageName);
            return "refused";
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The packages that asked isUnlocked so far. */
    public static List<String> asked() {
        return new ArrayList<String>(asked);
    }
}
