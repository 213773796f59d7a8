/*
 * SimpleAdapter binds each card's EPName into its row. getView then looks up the card face and the
 * default-card id through DataAccess on every bind, keyed by the row's EPID. setCardPic is
 * package-visible so CPRecordAdapter can draw the same card faces.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.scp50.R;
import com.lanmenix.util.BitmapManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per card of the package: its face, its name, and a mark on the default card.
 */
public class CardPackageAdapter extends SimpleAdapter {
    /**
     * This is the list given to super, kept to read each row's EPID.
     */
    private ArrayList<HashMap<String, String>> data;

    public CardPackageAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.card_package_item, new String[]{"EPName"},
                new int[]{R.id.card_package_item_name});
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String epID = data.get(position).get("EPID");
        setCardPic((ImageView) view.findViewById(R.id.card_package_item_pic), epID);
        // Only the row whose EPID equals the stored default card id shows the mark. Visibility is
        // set in both cases because rows are recycled.
        view.findViewById(R.id.card_package_item_default).setVisibility(
                DataAccess.getDefaultCardID().equals(epID) ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * The card face saved for epID, or the default face.
     */
    static void setCardPic(ImageView imageView, String epID) {
        // The stored value is handed to BitmapManager for decoding. A null or empty value means no
        // face has been saved.
        String pic = DataAccess.getCardPic(epID);
        // A failed decode also leaves bitmap null, so both cases fall back to the card_detail
        // drawable.
        Bitmap bitmap = pic == null || pic.equals("") ? null : BitmapManager.getBitmapByCompress(pic);
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.card_detail);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
