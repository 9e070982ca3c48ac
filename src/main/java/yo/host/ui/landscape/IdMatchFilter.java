/*
 * Accepts a category item during a Filters.Filter pass when its id equals the id carried by the
 * given scroll state change, compared with equals.
 */
package yo.host.ui.landscape;

import app.pritavan.CategoryItem;
import app.pritavan.ScrollStateChange;

import util.Filters;

class IdMatchFilter extends Filters.Filter<CategoryItem> {
	final PritaVanFragment fragment;
	final ScrollStateChange scrollStateChange;
	
	IdMatchFilter(PritaVanFragment fragment, ScrollStateChange scrollStateChange) {
		this.fragment = fragment;
		this.scrollStateChange = scrollStateChange;
	}

	@Override
	protected boolean matches() {
		return item.id.equals(scrollStateChange.id);
	}
}
