/*
 * A LinearLayout that trims its measured width and height down to multiples of 4.
 */
package com.belreza.action.thermal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EvenLinearLayout extends LinearLayout {
    public EvenLinearLayout(Context context) {
        super(context);
    }

    public EvenLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EvenLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Starts from the sizes in the parent's measure specs rather than what super measured,
        // then rounds each down, e.g. 1083x722 becomes 1080x720; each loop runs at most three
        // times.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        while (width%4 != 0){// 保证宽度是4的倍数
            width--;
        }
        while (height%4 != 0){// 保证高度是4的倍数
            height--;
        }
        setMeasuredDimension(width,height);
    }
}
