package com.evrebex.led.maxconfig.host;

import org.junit.rules.ExternalResource;

import standin.board.Board;
import standin.crcp.ShadowCrcp;

/**
 * For the SDK jobs' tests: a board stand-in started and connected to by its QR content before each test, the
 * session closed and the board stopped after it.
 */
public class ConnectedBoard extends ExternalResource {
    public Board board;
    private DartSide dart;

    @Override
    protected void before() throws Throwable {
        board = Board.start(new Board.Options());
        dart = SdkJobs.connect(board);
    }

    @Override
    protected void after() {
        dart.call("share/disconnect", null, 5000);
        board.stop();
        ShadowCrcp.reset();
    }
}
