/*
 * Background of the about page's hero: a vertical gradient from a tint of the accent colour at the
 * top to the page background at the bottom, so the hero fades into the page.
 */
package io.github.dravelia.hypervolume;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class HeroGradientView extends View {
    private final Paint paint = new Paint();

    public HeroGradientView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        paint.setShader(new LinearGradient(0, 0, 0, h, Ui.alpha(Ui.ACCENT, 0x55), Ui.BG, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
