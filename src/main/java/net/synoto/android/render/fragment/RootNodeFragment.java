/*
 * Builds an icon view for a root content node and styles the activity's toolbar from that node's
 * tags, looking the node up by the NodeID argument. Tags can set the toolbar background, the icon
 * image loaded through Glide, and the icon width and height in dp. After that, one node type and
 * two node names force a white-on-black toolbar titled with the node name.
 */
package net.synoto.android.render.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.voucher.VoucherUtils;
import uk.co.aircoach.mobile.R;

public class RootNodeFragment extends CellStyleView
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle b = this.getArguments();
		List<Triple> tags = new ArrayList();
		String id = b.getString("NodeID");
		Log.d("Root Node ID", id);
		ContentNode rootNode = NodeStoreHolder.getInstance().getNode(id);


		if (rootNode == null) {
			// No view is returned when the node is missing, and the toolbar is then left
			// untouched.
			return null;
		}

		if (rootNode.hasTags()) {
			tags = rootNode.getTags();
		}

		ImageView v = new ImageView(getContext());
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Expects the hosting activity's layout to contain a toolbar view, which is made visible
		// for every node that is found.
		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);

		if (tags != null && tags.size() != 0) {
			Iterator it = tags.iterator();

			while (it.hasNext()) {
				Triple t = (Triple) it.next();
				if (t.getSecond().equalsIgnoreCase("Style.Cell.BackgroundColor")) {
					toolbar.setBackgroundColor(Color.parseColor(t.getThird()));
				}

				if (t.getSecond().equalsIgnoreCase("Style.Icon")) {

					Glide.with(getActivity()).load(t.getThird()).into(v);
				}

				if (t.getSecond().equalsIgnoreCase("Style.Icon.W")) {
					// The tag must hold a plain integer in dp, which is converted to pixels; a
					// non-numeric value throws NumberFormatException.
					int w = Integer.valueOf(t.getThird()).intValue();
					v.getLayoutParams().width = VoucherUtils.dpToPx(w);
				}

				if (t.getSecond().equalsIgnoreCase("Style.Icon.H")) {
					int h = Integer.valueOf(t.getThird()).intValue();
					v.getLayoutParams().height = VoucherUtils.dpToPx(h);
				}
			}
		}

		String type = rootNode.getType();
		// Runs after the tag loop, so for these nodes the black background replaces any
		// Style.Cell.BackgroundColor tag.
		if(type.equalsIgnoreCase("Node.Internal.Subscribers.Subscriber") || rootNode.getName().equalsIgnoreCase("Five List Layout") || rootNode.getName().equalsIgnoreCase("A simple form")) {
			toolbar.setTitleTextColor(Color.WHITE);
			toolbar.setBackgroundColor(Color.BLACK);
			toolbar.setTitle(rootNode.getName());
		}


		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returning false lets the activity or other fragments handle the menu item.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
}
