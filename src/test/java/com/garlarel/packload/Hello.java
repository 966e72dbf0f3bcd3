package com.garlarel.packload;

// Fixture for Pack!; PackUITest also renames Word's one class attribute to an unknown one.
public class Hello {
	public static void main(String[] args) {
		System.out.println(Word.join(args));
	}
}

/**
 * A top-level class compiles to its own Word.class, which the tests jar on its own.
 */
class Word {
	static String join(String[] args) {
		return args[0] + " and " + args[1];
	}
}
