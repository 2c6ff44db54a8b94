/*
 * Custom view that draws download and upload speed history as two lines over five horizontal grid
 * lines. point appends a sample to a rolling window and requests a redraw. onDraw scales both
 * series to one shared maximum so their heights compare directly.
 */
package ir.lanrono.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class SpeedGraph extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each list holds at most 120 samples, oldest first.
     */
    private final List<Double> download = new ArrayList<>(), upload = new ArrayList<>();

    SpeedGraph(Context context) {
        super(context);
        setContentDescription("نمودار سرعت دانلود و آپلود");
    }

    void reset() {
        download.clear();
        upload.clear();
        invalidate();
    }

    void point(boolean up, double value) {
        List<Double> values = up ? upload : download;
        // Once the window is full, the oldest sample is dropped so the size stays at 120.
        if (values.size() >= 120) values.remove(0);
        values.add(value);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        // The Paint is shared with plot, so its style, width and colour are reset here on every
        // draw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFF46252F);

        for (int index = 1; index <= 5; index++) {
            // The -1 keeps the bottom line (index 5) at height-1, inside the view; the top line
            // sits at height/5.
            float y = height * index / 5f - 1f;
            canvas.drawLine(0, y, width, y, paint);
        }

        // Starting at 1 avoids division by zero for all-zero or empty data, and values below 1 are
        // drawn relative to 1.
        double max = 1;

        for (double value : download) {
            max = Math.max(max, value);
        }

        for (double value : upload) {
            max = Math.max(max, value);
        }

        plot(canvas, download, width, height, max, 0xFFF65C87);
        plot(canvas, upload, width, height, max, 0xFFFBB57D);
    }

    private void plot(
            Canvas canvas,
            List<Double> values,
            float width,
            float height,
            double max,
            int color
    ) {
        if (values.isEmpty()) {
            return;
        }

        Path path = new Path();
        paint.setColor(color);
        // Line width is 3 dp, for example 9 px at density 3.
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);

        for (int index = 0; index < values.size(); index++) {
            // Samples are spread evenly across the width; Math.max(1, …) avoids dividing by zero
            // with a single sample, which is drawn at x=0. With 120 samples and width 600, the
            // step is about 5.04 px.
            float x = width * index
                    / Math.max(1, values.size() - 1);

            // The value/max ratio, capped at 1, maps onto a band of height-19 px above a 10 px
            // bottom margin. Zero lands at height-10 and the maximum at 9; with height 100 and
            // half the maximum, y = 100-10-40.5 = 49.5.
            float y = height
                    - 10
                    - (float) (
                    Math.min(
                            1,
                            values.get(index) / max
                    ) * (height - 19)
            );

            if (index == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }

            // A 2 px circle marks each sample; with the STROKE style it is drawn as a ring.
            canvas.drawCircle(x, y, 2f, paint);
        }

        canvas.drawPath(path, paint);
    }
}
