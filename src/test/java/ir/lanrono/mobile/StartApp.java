package ir.lanrono.mobile;

import static ir.lanrono.mobile.StandIn.await;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: opens the app as Android's launcher would, here under Robolectric, against
 * the service stand-in; prints the texts on the screen and saves its picture as target/screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // If no launcher activity is declared, this intent is null and the next line fails.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // The content frame's first child must be a ScrollView whose first child is the screen's
        // layout, or these casts throw.
        View content = ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Polls with a limit of 15 until the first text stops starting with this prefix.
        await(() -> !MainActivityTest.texts(content).get(0).getText().toString().startsWith("در حال دریافت"), 15);
        for (TextView view : MainActivityTest.texts(content)) {
            // Views with neither text nor hint are skipped; an empty view with hint "x" prints as
            // "| [x]".
            if (view.getText().length() > 0 || view.getHint() != null) System.out.println("| " + view.getText() + (view.getText().length() > 0 ? "" : "[" + view.getHint() + "]"));
        }
        // The height is left unspecified so the view measures its whole scrolling content.
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(content.getMeasuredWidth(), content.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // A new ARGB_8888 bitmap is transparent, so it is filled white before the view draws over
        // it.
        canvas.drawColor(Color.WHITE);
        content.draw(canvas);
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen saved as target/screen.png");
    }
}
