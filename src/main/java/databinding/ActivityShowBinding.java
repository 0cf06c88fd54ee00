/*
 * Gives the picture viewer its views. inflate builds activity_show with no parent, then the
 * constructor finds by id, once, the next, previous, back and camera buttons, the picture, the
 * ShowView and the page label.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoro.iwawadraw.view.ShowView;

import res.IdRes;
import res.LayoutIds;

/**
 * The views of layout activity_show.
 */
public final class ActivityShowBinding {
    private final View root;
    public final ImageView ivNext;
    public final ImageView ivPrevious;
    public final ImageView ivBack;
    public final ImageView ivCamera;
    public final ImageView ivPicture;
    public final ShowView svgView;
    public final TextView tvPage;

    /**
     * Every lookup searches under root, so it sees only this layout's views. The fields are final
     * and set once here.
     */
    private ActivityShowBinding(View root) {
        this.root = root;
        ivNext = root.findViewById(IdRes.iv_next);
        ivPrevious = root.findViewById(IdRes.iv_previous);
        ivBack = root.findViewById(IdRes.iv_back);
        ivCamera = root.findViewById(IdRes.iv_camera);
        ivPicture = root.findViewById(IdRes.iv_picture);
        svgView = root.findViewById(IdRes.svg_view);
        tvPage = root.findViewById(IdRes.tv_page);
    }

    public static ActivityShowBinding inflate(LayoutInflater inflater) {
        return new ActivityShowBinding(inflater.inflate(LayoutIds.activity_show, null, false));
    }

    public View getRoot() {
        return root;
    }
}
