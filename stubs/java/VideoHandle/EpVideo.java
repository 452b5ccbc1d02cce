// Stands in for EpMedia (VideoHandle.EpVideo): the source video and the span to cut from it.
package VideoHandle;

public class EpVideo {

    final String path;
    float clipStart, clipDuration = -1;

    public EpVideo(String path) {
        this.path = path;
    }

    /** Keeps duration seconds from start (seconds). */
    public EpVideo clip(float start, float duration) {
        clipStart = start;
        clipDuration = duration;
        return this;
    }
}
