// Stand-in for the APICloud engine's ModuleResult (no registry serves the engine): the value that a
// _sync call returns to the page.
package com.uzmap.pkg.uzcore.uzmodule;

public class ModuleResult {
    public final String value;

    public ModuleResult(String value) {
        this.value = value;
    }
}
