// Working replacement for the Fetch library (not served): downloads here run in one block.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
