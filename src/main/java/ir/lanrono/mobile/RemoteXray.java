/*
 * Runs an engine inside XrayEngineService and talks to it through Messenger messages over a bound
 * service. The constructor binds the service. Once the connection is up, it sends START
 * carrying the profile JSON, the browser flag and a reply Messenger. Replies arrive on the main
 * looper and update the volatile traffic, ready and failed fields that callers poll. close sends
 * STOP, unbinds the service and turns later callbacks into no-ops. Losing the binding, a
 * failed send or an error reply sets failed, and nothing ever clears it.
 */
package ir.lanrono.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class RemoteXray implements ProtocolEngine, ServiceConnection {
    private final Context context;
    private final JSONObject profile;
    private final boolean browser;
    /**
     * The Handler runs on the main looper, so response always executes on the main thread; it
     * returns true to mark each message handled.
     */
    private final Messenger reply = new Messenger(new Handler(Looper.getMainLooper(), this::response));
    private Messenger remote;
    /**
     * This stays null until the first TRAFFIC message arrives.
     */
    private volatile ProtocolEngine.Traffic traffic;
    private volatile boolean ready, failed, closed;
    private volatile boolean bound;

    RemoteXray(Context context, JSONObject profile, boolean browser) {
        this.context = context;
        this.profile = profile;
        this.browser = browser;
        bound = context.bindService(new Intent(context, XrayEngineService.class),
                this, Context.BIND_AUTO_CREATE);
        // When bindService returns false, no callbacks will follow, so the engine reports failure
        // at once.
        if (!bound) failed = true;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // Because this method and close are synchronized, a connection that arrives after close
        // never sends the connect request.
        if (closed) return;
        remote = new Messenger(binder);
        Message connect = Message.obtain(null, XrayEngineService.START);
        Bundle data = new Bundle();
        data.putString("profile", profile.toString());
        data.putBoolean("browser", browser);
        connect.setData(data);
        connect.replyTo = reply;
        try {
            remote.send(connect);
        } catch (RemoteException exception) {
            failed = true;
        }
    }

    private boolean response(Message message) {
        // Replies that arrive after close are ignored.
        if (closed) return true;
        if (message.what == XrayEngineService.TRAFFIC) {
            Bundle data = message.getData();
            traffic = new ProtocolEngine.Traffic(data.getLong("received"), data.getLong("sent"));
        }
        if (message.what == XrayEngineService.READY) ready = true;
        if (message.what == XrayEngineService.FAILED) failed = true;
        return true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        failed = true;
    }

    @Override
    public void onBindingDied(ComponentName name) {
        failed = true;
    }

    @Override
    public void onNullBinding(ComponentName name) {
        failed = true;
    }

    @Override
    public ProtocolEngine.Traffic traffic() {
        return traffic;
    }

    @Override
    public boolean ready() {
        return ready;
    }

    @Override
    public boolean failed() {
        return failed;
    }

    @Override
    public List<String> tunnelAddresses() {
        // The tunnel uses this fixed /30 whatever the profile contains.
        return Collections.singletonList("172.27.71.2/30");
    }

    @Override
    public synchronized void close() {
        // close runs only once. Since it shares the lock with onServiceConnected, either connect
        // is never sent or disconnect follows it.
        if (closed) return;
        closed = true;
        if (remote != null) {
            try {
                remote.send(Message.obtain(null, XrayEngineService.STOP));
            } catch (RemoteException ignored) {
            }
            remote = null;
        }
        // bound stops unbindService from running when binding failed or has already been undone;
        // unbinding an unregistered connection throws IllegalArgumentException.
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
    }
}
