/*
 * Crescento's curve attributes in attrs are ignored here and no curved edge is drawn.
 */
package developer.shivam.crescento;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for the curved-bottom image view library (not served): a plain image view.
 */
public class CrescentoImageView extends AppCompatImageView {

    public CrescentoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
