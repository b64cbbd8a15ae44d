/*
 * Worker loop that takes VM ids from the shared processQueue one at a time, collects that VM's
 * stats, and puts the id back at the tail while it is still in VMs, so ids pruned by buildPool
 * drop out after their next pass.
 */
package net.fentaza.mon;

public class VMStatThread implements Runnable {

    @Override
    public void run() {
        while (true) {
            Integer vmId = VMStatsCollector.processQueue.poll();
            if(vmId != null) {
                System.out.println("Processing VM " + vmId + " from " + Thread.currentThread().getName());
                try {
                    VMStatsCollector.processVM(vmId);
                } catch (Exception e) {
                    System.out.println("Failed to process VM " + vmId + ": " + e);
                }
                if (VMStatsCollector.VMs.contains(vmId)) {
                    VMStatsCollector.processQueue.add(vmId);
                }
            }
            try {
                // The pause also keeps idle workers from spinning; an interrupt ends the thread.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        }
    }
}
