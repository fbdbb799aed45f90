/*
 * Declares an empty public class with no fields or methods.
 */
package com.valtaren.primadeskclient;

public class DocumentMetadata {

}
