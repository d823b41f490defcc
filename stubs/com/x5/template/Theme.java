// Stand-in for Chunk Templates' com.x5.template.Theme (not served on any registry reachable
// here): only makeChunk.
package com.x5.template;

import com.x5.template.providers.AndroidTemplates;

/**
 * Makes chunks from the templates its loader finds.
 */
public class Theme {
    private final AndroidTemplates mLoader;

    public Theme(AndroidTemplates loader) {
        mLoader = loader;
    }

    public Chunk makeChunk(String name) {
        return new Chunk(mLoader.load(name));
    }
}
