/*
 * Object that showHtml exposes to page scripts under the name Android.
 */
package ixvilor.movil.simdia;

public class JavaScriptBridge {
	
	final mostrar owner;
	
	JavaScriptBridge(mostrar owner) {
		this.owner = owner;
	}
	
}
