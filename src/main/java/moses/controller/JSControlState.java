package moses.controller;

import org.mozilla.javascript.NativeObject;

/** A member's JavaScript state: a plain script object, changed by the JS-state operations. */
public class JSControlState extends NativeObject {
}
