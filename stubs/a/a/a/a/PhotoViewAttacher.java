// Stand-in for PhotoView's attacher: only its tap listener type.
package a.a.a.a;

import android.view.View;

public class PhotoViewAttacher {

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}
}
