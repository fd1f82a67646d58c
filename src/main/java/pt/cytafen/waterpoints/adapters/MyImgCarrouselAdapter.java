/*
 * Feeds a ViewPager with one page per picture name, each page loading its image through Picasso
 * from the URL that GeolocalAsyncTask.getPicURL builds. The page view itself is the key returned
 * by instantiateItem, which is why isViewFromObject compares by identity and destroyItem removes
 * that same view.
 */
package pt.cytafen.waterpoints.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;

public class MyImgCarrouselAdapter extends PagerAdapter {

    private Context _ctx;
    private LayoutInflater _mLayoutInflater;
    private String [] _picsURLs;

    public MyImgCarrouselAdapter(Context ctx, String [] picsURLs){
        _ctx = ctx;
        _mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _picsURLs = picsURLs;
    }

    @Override
    public int getCount() {
        // picsURLs must not be null; an empty array gives no pages.
        return _picsURLs.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View itemView = _mLayoutInflater.inflate(R.layout.pageadapter_poi_pics_item, container, false);

        ImageView iv_pic = itemView.findViewById(R.id.iv_pic);

        Picasso.get().load(GeolocalAsyncTask.getPicURL(_picsURLs[position])).into(iv_pic);



        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        // The cast needs the page layout's root to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
