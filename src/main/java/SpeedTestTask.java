final class SpeedTestTask implements Runnable {

    private final StreamCanvas canvas;

    SpeedTestTask(StreamCanvas canvas) {
        this.canvas = canvas;
    }

    final public void run() {
        try {
            // Fetch the first chunk and check the rate of data transfer of the device
            StreamCanvas.setAutoAdvance(canvas, false);
            long sTime, dTime;
            sTime = System.currentTimeMillis();//set start timing of downloading first slice
            StreamCanvas.getInput(canvas).readFully(StreamCanvas.getAudioBuffer(canvas));
            dTime = System.currentTimeMillis() - sTime + 1L;//check the time duration

            //update variables
            canvas.drawBlock( StreamCanvas.getChunkCount(canvas) , false);
            StreamCanvas.setLoadRate(canvas, (StreamCanvas.getBufferSize() << 3) * 1000 / (int) dTime / 1024);//calculate the load rate

            StreamCanvas.nextChunk(canvas);
            StreamCanvas.addBytesLoaded(canvas, StreamCanvas.getBufferSize());
            canvas.appendLog("D: " + StreamCanvas.getChunkCount(canvas) + " " + (int) dTime + " msec " + StreamCanvas.getLoadRate(canvas) + "kbps " + (StreamCanvas.getBytesLoaded(canvas) / 1024) + "kB");//set the running log message
            StreamCanvas.setAutoAdvance(canvas, true);

            //play the downloaded track when both prepositions have finished
            if (!StreamCanvas.isPrefetched(canvas)) {
                StreamCanvas.setPrefetched(canvas, true); //for all case start first player

                if (StreamCanvas.isSinglePlayer(canvas)) {
                    StreamCanvas.triggerBeginPlay(canvas);
                    return;
                } else {
                    StreamCanvas.createPlayerAt(canvas, 0);
                    StreamCanvas.triggerBeginPlay(canvas);
                }
            } else {
                if (!StreamCanvas.isSinglePlayer(canvas)) {
                    int index = (StreamCanvas.getActivePlayer(canvas) + 1) % 2;
                    StreamCanvas.createPlayerAt(canvas, index);
                }
            }

        } catch (Exception ex) {
            canvas.appendLog("In loadData(): " + ex.toString());
            StreamCanvas.showErrorMessage(canvas, "Error: loadData");//error message received
        } catch (OutOfMemoryError ex) {
            canvas.appendLog("In loadData() " + ex.toString());
            StreamCanvas.showErrorMessage(canvas, "OutOfMemoryError");//error message received
        }
    }

}
