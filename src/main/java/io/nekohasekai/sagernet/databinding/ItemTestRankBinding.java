/*
 * Gives typed access to four views of the item_test_rank layout under a LinearLayout root: a
 * SpeedBarsView and three text views named rankIndex, rankName and rankValue. Callers get an
 * instance from inflate, or from bind on an existing view, and then read the public fields. The
 * fields are final, so a binding stays tied to the one view tree it was built from.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.test.SpeedBarsView;

public final class ItemTestRankBinding {

	private final LinearLayout rootView;

	public final SpeedBarsView rankBars;

	public final TextView rankIndex;

	public final TextView rankName;

	public final TextView rankValue;

	private ItemTestRankBinding(@NonNull LinearLayout rootView,
			@NonNull SpeedBarsView rankBars, @NonNull TextView rankIndex,
			@NonNull TextView rankName, @NonNull TextView rankValue) {
		this.rootView = rootView;
		this.rankBars = rankBars;
		this.rankIndex = rankIndex;
		this.rankName = rankName;
		this.rankValue = rankValue;
	}

	@NonNull public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull public static ItemTestRankBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull public static ItemTestRankBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.item_test_rank, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * The four lookups run in the order bars, index, name, value, and the first null stops the
	 * search. So if rank_name and rank_value are both missing, the exception names only rank_name.
	 */
	@NonNull public static ItemTestRankBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.rank_bars;
			// findChildViewById returns the found view cast to the declared type. A view with this
			// id but a different class therefore fails with ClassCastException, not with the
			// missing-view error.
			SpeedBarsView rankBars = ViewBindings.findChildViewById(rootView, id);
			if (rankBars == null) {
				break missingId;
			}

			id = R.id.rank_index;
			TextView rankIndex = ViewBindings.findChildViewById(rootView, id);
			if (rankIndex == null) {
				break missingId;
			}

			id = R.id.rank_name;
			TextView rankName = ViewBindings.findChildViewById(rootView, id);
			if (rankName == null) {
				break missingId;
			}

			id = R.id.rank_value;
			TextView rankValue = ViewBindings.findChildViewById(rootView, id);
			if (rankValue == null) {
				break missingId;
			}

			return new ItemTestRankBinding((LinearLayout) rootView, rankBars, rankIndex, rankName,
					rankValue);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
