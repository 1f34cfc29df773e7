/*
 * Holds a container's child nodes alongside separate arrays of its pages and books. Adding a page
 * or book appends it to its own array and to children, so children keeps the combined insertion
 * order; merging folds in another container's children, joining books that share a name.
 */
package com.evmefen.print.pxp;

import org.w3c.dom.Node;

public class PxpContainer extends PxpNode {

	private PxpNode[] children;
	
	private PxpBook[] books;
	private PxpPage[] pages;

	PxpContainer() {
		super(null);
	}
	
	PxpContainer(Node node) {
		super(node);
	}
	
	public PxpNode[] getChildren() {
		return children;
	}

	public PxpBook[] getBooks() {
		return books;
	}

	public PxpPage[] getPages() {
		return pages;
	}

	public void setChildren(PxpNode[] children) {
		this.children = children;
	}

	public void setPages(PxpPage[] pages) {
		this.pages = pages;
	}

	public void setBooks(PxpBook[] books) {
		this.books = books;
	}

	void addPage(PxpPage page) {
		
		if (pages != null) {
			PxpPage[] oldPages = pages;
			// Each add copies into an array one slot larger, so the arrays stay exactly full and
			// the last slot takes the new element.
			System.arraycopy(oldPages, 0, pages = new PxpPage[oldPages.length + 1], 0, oldPages.length);
		}
		else
			pages = new PxpPage[1];
		
		pages[pages.length - 1] = page;

		addChild(page);
	}
	
	void addBook(PxpBook book) {
		
		if (books != null) {
			PxpBook[] oldBooks = books;
			System.arraycopy(oldBooks, 0, books = new PxpBook[oldBooks.length + 1], 0, oldBooks.length);
		}
		else
			books = new PxpBook[1];
		
		books[books.length - 1] = book;

		addChild(book);
	}
	
	private void addChild(PxpNode n) {
		
		if (children != null) {
			PxpNode[] oldChildren = children;
			System.arraycopy(oldChildren, 0, children = new PxpNode[oldChildren.length + 1], 0, oldChildren.length);
		}
		else
			children = new PxpNode[1];
		
		children[children.length - 1] = n;
		
	}
	
	void mergeBook(PxpBook book) {
		if (books != null)
			for (PxpBook b : books)
				if (b.name.equals(book.name)) {
					b.mergeChildren(book);
					// Clearing book records that a same-named book took the children; otherwise a
					// copy is added, so the passed book object itself is never added here.
					book = null;
					break;
				}
		
		if (book != null)
			addBook(new PxpBook(book));
	}
	
	public void mergeChildren(PxpContainer cont) {
		
		if (cont.children != null) {
			
			for (PxpNode n : cont.children) {
				
				// Pages are added as the same objects; nodes that are neither pages nor books are
				// skipped.
				if (n instanceof PxpPage)
					addPage((PxpPage)n);
				else if (n instanceof PxpBook)
					mergeBook((PxpBook)n);
					
			}
			
		}
		
	}
	
	
	
}
