/*
 * Wraps an item type that is handed to ResultCursor as a result filter.
 */
package com.esri.core.internal.catalog;

class Filter {
	Item.ItemType type;

	Filter(Item.ItemType type) {
		this.type = type;
	}
}
