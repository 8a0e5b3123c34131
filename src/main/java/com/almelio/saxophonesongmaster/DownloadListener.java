package com.almelio.saxophonesongmaster;

public interface DownloadListener {
    void onStateJ(Downloader _downloadState);
    void onProgressJ(int percent);
    void onStateE(Downloader error);
    void onStateN(Downloader next);
    void onStateF(Downloader _check);
    void onStateR(Downloader reboot);
    void onStateB(Downloader reboot_done);
    void onProgressW(int currentCnt);
}
