final class SpeedTestTask implements Runnable {

    private final StreamCanvas p;

    SpeedTestTask(StreamCanvas p) {
        this.p = p;
    }

    final public void run() {
        try {
            // Fetch the first chunk and check the rate of data transfer of the device
            p.setAutoAdvance(false);
            long sTime, dTime;
            sTime = System.currentTimeMillis();//set start timing of downloading first slice
            p.getInput().readFully(p.getAudioBuffer());
            dTime = System.currentTimeMillis() - sTime + 1L;//check the time duration

            //update variables
            p.drawBlock( p.getChunkCount() , false);
            p.setLoadRate((p.getBufferSize() << 3) * 1000 / (int) dTime / 1024);//calculate the load rate

            p.nextChunk();
            p.addBytesLoaded((long) p.getBufferSize());
            p.appendLog("D: " + p.getChunkCount() + " " + (int) dTime + " msec " + p.getLoadRate() + "kbps " + (p.getBytesLoaded() / 1024) + "kB");//set the running log message
            p.setAutoAdvance(true);

            //play the downloaded track when both prepositions have finished
            if (!p.isPrefetched()) {
                p.setPrefetched(true); //for all case start first player

                if (p.isSinglePlayer()) {
                    p.triggerBeginPlay();
                    return;
                } else {
                    p.createPlayerAt(0);
                    p.triggerBeginPlay();
                }
            } else {
                if (!p.isSinglePlayer()) {
                    int index = (p.getActivePlayer() + 1) % 2;
                    p.createPlayerAt(index);
                }
            }

        } catch (Exception ex) {
            p.appendLog("In loadData(): " + ex.toString());
            p.showErrorMessage("Error: loadData");//error message received
        } catch (OutOfMemoryError ex) {
            p.appendLog("In loadData() " + ex.toString());
            p.showErrorMessage("OutOfMemoryError");//error message received
        }
    }

}
