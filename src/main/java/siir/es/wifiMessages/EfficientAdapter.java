/*
 * Feeds a ListView from a cursor that the caller owns and shares. Each row's id comes from column
 * 0 and its text from column 2. Its icon comes from passing the int in column 3 to
 * wifiMessages.util.getIcon. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package siir.es.wifiMessages;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// Adaptador de la lista: una fila por mensaje, con el icono de su tipo y el texto
public class EfficientAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private Cursor mCursor;

	public EfficientAdapter(Context context, Cursor cursor)
	{
		mInflater = LayoutInflater.from(context);
		mCursor = cursor;
	}

	// Volver a leer el cursor que comparte la actividad
	public boolean updateCursor()
	{
		// Reruns the same cursor's query in place, so getCount and getView see the new rows
		// afterwards; false means the requery failed.
		return mCursor.requery();
	}

	public int getCount()
	{
		return mCursor.getCount();
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		// Moves the shared cursor, so after any call here its position is the last row asked for,
		// not where the caller left it.
		mCursor.moveToPosition(position);
		return mCursor.getLong(0);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// Only a fresh row pays for inflating, finding its two views and setting the font; a
		// recycled row takes them from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text.setTypeface(wifiMessages.font);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		mCursor.moveToPosition(position);
		holder.icon.setImageBitmap(wifiMessages.util.getIcon(mCursor.getInt(3)));
		holder.text.setText(mCursor.getString(2));

		return convertView;
	}

	static class ViewHolder
	{
		ImageView icon;
		TextView text;
	}
}
