/*
 * Contract for turning a path of steps held in a Deque into a string, where each step is an object
 * member name or an array index. It also decides whether a named node at a given path counts as a
 * leaf.
 */
package jp.co.belvedex.api;

import java.util.Deque;

public interface StackPathConverter {
	
	
	public static abstract class Element {
		
	}
	
	public static class ObjectElement extends Element {
		public final String name;
		
		public ObjectElement(String name) {
			this.name = name;
		}
	}

	public static class ArrayElement extends Element {
		public final int index;

		public ArrayElement(int index) {
			this.index = index;
		}
	}

	
	public String convert(Deque<Element> path);
	
	public boolean treatAsLeafNode(Deque<Element> path, String name);
}
