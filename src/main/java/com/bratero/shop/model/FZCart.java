/*
 * A shopping cart held as a lazily created list of lines, in which equal lines are merged into one
 * line with a quantity.
 */
package com.bratero.shop.model;

import java.util.ArrayList;
import java.util.List;

public class FZCart {

	private List<FZCartLine> _lines;

	public void addCartLine(FZCartLine cartLine) {
		if (_lines == null) {
			_lines = new ArrayList<FZCartLine>();
			_lines.add(cartLine);
		} else if (containsLine(cartLine)) {
			findLine(cartLine).add();
		} else {
			_lines.add(cartLine);
		}
	}

	public void clear() {
		if (_lines != null)
			_lines.clear();
	}

	public boolean substractCartLine(FZCartLine cartLine) {
		if (_lines != null)
			if (containsLine(cartLine)) {
				FZCartLine line = findLine(cartLine);
				// Returns true only when the matched line reached zero and was taken out. A
				// decrement that leaves units returns false.
				if (line.remove())
					return _lines.remove(line);
			}
		return false;
	}

	public List<FZCartLine> line() {
		return _lines;
	}

	public boolean isLastLine(FZCartLine line) {
		if (_lines != null) {
			return containsLine(line) && findLine(line).getQuantity() == 1;
		} else
			return false;
	}

	public boolean isEmpty() {
		return _lines == null || _lines.size() == 0;
	}

	public boolean hasOneProduct() {
		return _lines != null && _lines.size() == 1 && _lines.get(0).getQuantity() == 1;
	}

	public FZCartLine get(int i) {
		if (_lines != null && i < _lines.size())
			return _lines.get(i);
		else
			return null;
	}

	public int size() {
		if (_lines != null)
			return _lines.size();
		else
			return 0;
	}

	private FZCartLine findLine(FZCartLine line) {
		if (_lines != null)
			for (FZCartLine l : _lines)
				if (l.equals(line))
					return l;
		return null;
	}

	private boolean containsLine(FZCartLine line) {
		if (_lines != null)
			for (FZCartLine l : _lines)
				if (l.equals(line))
					return true;
		return false;
	}

}
