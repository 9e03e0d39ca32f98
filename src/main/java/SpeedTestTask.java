final class SpeedTestTask implements Runnable {

    private final StreamCanvas p;

    SpeedTestTask(StreamCanvas p) {
        this.p = p;
    }

    final public void run() {
        try {
            // Fetch the first chunk and check the rate of data transfer of the device
            StreamCanvas.setAutoAdvance(p, false);
            long sTime, dTime;
            sTime = System.currentTimeMillis();//set start timing of downloading first slice
            StreamCanvas.getInput(p).readFully(StreamCanvas.getAudioBuffer(p));
            dTime = System.currentTimeMillis() - sTime + 1L;//check the time duration

            //update variables
            p.drawBlock( StreamCanvas.getChunkCount(p) , false);
            StreamCanvas.setLoadRate(p, (StreamCanvas.getBufferSize() << 3) * 1000 / (int) dTime / 1024);//calculate the load rate

            StreamCanvas.nextChunk(p);
            StreamCanvas.addBytesLoaded(p, (long) StreamCanvas.getBufferSize());
            p.appendLog("D: " + StreamCanvas.getChunkCount(p) + " " + (int) dTime + " msec " + StreamCanvas.getLoadRate(p) + "kbps " + (StreamCanvas.getBytesLoaded(p) / 1024) + "kB");//set the running log message
            StreamCanvas.setAutoAdvance(p, true);

            //play the downloaded track when both prepositions have finished
            if (!StreamCanvas.isPrefetched(p)) {
                StreamCanvas.setPrefetched(p, true); //for all case start first player

                if (StreamCanvas.isSinglePlayer(p)) {
                    StreamCanvas.triggerBeginPlay(p);
                    return;
                } else {
                    StreamCanvas.createPlayerAt(p, 0);
                    StreamCanvas.triggerBeginPlay(p);
                }
            } else {
                if (!StreamCanvas.isSinglePlayer(p)) {
                    int index = (StreamCanvas.getActivePlayer(p) + 1) % 2;
                    StreamCanvas.createPlayerAt(p, index);
                }
            }

        } catch (Exception ex) {
            p.appendLog("In loadData(): " + ex.toString());
            StreamCanvas.showErrorMessage(p, "Error: loadData");//error message received
        } catch (OutOfMemoryError ex) {
            p.appendLog("In loadData() " + ex.toString());
            StreamCanvas.showErrorMessage(p, "OutOfMemoryError");//error message received
        }
    }

}
