// Stand-in for top.zibin.luban.OnCompressListener of the Luban image compression library (1.1.x),
// which no Maven registry serves. Only what this project calls.
package top.zibin.luban;

import java.io.File;

/**
 * 回调都在主线程
 */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
