/*
 * One cart entry: which product it is, how many units, its unit and shipping prices, and the
 * archive it refers to.
 */
package com.bratero.shop.model;

public class FZCartLine {
	private String _label;
	private String _imgPreview;
	private int _compId;
	/**
	 * Count of units. remove keeps it at zero or above, but setQuantity accepts any value.
	 */
	private int _quantity;
	private double _shippingUnitPrice;
	private double _unitPrice;
	private String _archiveFile;
	private String _archivePathFile;
	private String _description;

	public String getLabel() {
		return _label;
	}

	public void setLabel(String _label) {
		this._label = _label;
	}

	public String getImgPreview() {
		return _imgPreview;
	}

	public void setImgPreview(String _imgPreview) {
		this._imgPreview = _imgPreview;
	}

	public int getCompId() {
		return _compId;
	}

	public void setCompId(int _compId) {
		this._compId = _compId;
	}

	public int getQuantity() {
		return _quantity;
	}

	public void setQuantity(int _quantity) {
		this._quantity = _quantity;
	}

	/**
	 * Adds one unit, with no upper bound.
	 */
	public void add() {
		this._quantity++;
	}

	/**
	 * Takes one unit off without going below zero, and reports whether the line is now empty. From
	 * 1 it drops to 0 and returns true; from 0 it stays at 0 and returns true again.
	 */
	public boolean remove() {
		this._quantity--;
		if (_quantity < 0)
			_quantity = 0;
		return isEmpty();
	}

	public boolean isEmpty() {
		return _quantity == 0;
	}

	@Override
	public boolean equals(Object o) {
		// Two lines are equal when label, preview image and component id match. Quantity, prices
		// and archive fields do not count, which is what lets FZCart merge repeated additions.
		if (o instanceof FZCartLine) {
			FZCartLine other = (FZCartLine) o;
			return _label.equals(other.getLabel()) && _imgPreview.equals(other.getImgPreview())
					&& _compId == other.getCompId();
		} else
			return false;
	}

	public double getShippingUnitPrice() {
		return _shippingUnitPrice;
	}

	public void setShippingUnitPrice(double _shippingUnitPrice) {
		this._shippingUnitPrice = _shippingUnitPrice;
	}

	/**
	 * @return the _unitPrice
	 */
	public double getUnitPrice() {
		return _unitPrice;
	}

	/**
	 * @param unitPrice
	 *            the _unitPrice to set
	 */
	public void setUnitPrice(double unitPrice) {
		this._unitPrice = unitPrice;
	}

	/**
	 * @return the _archiveFile
	 */
	public String getArchiveFile() {
		return _archiveFile;
	}

	/**
	 * @param _archiveFile
	 *            the _archiveFile to set
	 */
	public void setArchiveFile(String _archiveFile) {
		this._archiveFile = _archiveFile;
	}

	public String getArchivePathFile() {
		return _archivePathFile;
	}

	public void setArchivePathFile(String _archivePathFile) {
		this._archivePathFile = _archivePathFile;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String _description) {
		this._description = _description;
	}

}
