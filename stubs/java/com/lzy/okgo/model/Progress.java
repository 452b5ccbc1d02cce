// Stands in for OkGo 3's Progress (com.lzy.okgo.model.Progress): upload state.
package com.lzy.okgo.model;

public class Progress {
    public long totalSize = -1;
    public long currentSize;
    public float fraction;

    public Progress copy() {
        Progress p = new Progress();
        p.totalSize = totalSize;
        p.currentSize = currentSize;
        p.fraction = totalSize > 0 ? (float) currentSize / totalSize : 0f;
        return p;
    }
}
