/*
 * Lets worker threads block while a pause flag is set and wakes them together when it is cleared.
 * The volatile flag is read without the lock for a fast path; pause and resume change it under the
 * lock, and each await variant re-checks it under the lock in a loop, so a waiter cannot miss the
 * signal between its check and its sleep.
 */
package com.norvonix.partner.framework.async;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 可实现暂停当前AsyncTask调度方法
 */
public class PauseController {

    private ReentrantLock lock ;
    private Condition pauseCondition;
    private volatile boolean paused;

    public PauseController(){
        lock = new ReentrantLock();
        pauseCondition = lock.newCondition();
    }

    public void await() throws InterruptedException{
        // Fast path: when not paused, returns without taking the lock.
        if(paused){
            lock.lock();
            try{
                // Re-checks after every wake-up, so a spurious wake-up, or a resume followed by
                // another pause before the lock is regained, sends the thread back to waiting.
                while (paused){
                    pauseCondition.await();
                }
            }finally {
                lock.unlock();
            }
        }
    }

    /**
     * Like await, this returns only once paused is false; reaching the date ends one wait, but the
     * loop checks the flag again.
     */
    public void awaitUntil(Date date) throws InterruptedException{
        if(paused){
            lock.lock();
            try{
                while (paused){
                    pauseCondition.awaitUntil(date);
                }
            }finally {
                lock.unlock();
            }
        }
    }

    /**
     * As with awaitUntil, the nanos bound ends only a single wait, not the whole pause.
     */
    public void awaitNanos(long nanos) throws InterruptedException{
        if(paused){
            lock.lock();
            try{
                while (paused){
                    pauseCondition.awaitNanos(nanos);
                }
            }finally {
                lock.unlock();
            }
        }
    }

    public void awaitTimeout(long time,TimeUnit unit) throws InterruptedException {
        if(paused){
            lock.lock();
            try{
                while (paused){
                    pauseCondition.await(time,unit);
                }
            }finally {
                lock.unlock();
            }
        }
    }

    /**
     * Interrupts do not end this wait; the thread leaves only after resume.
     */
    public void awaitUninterruptibly(){
        if(paused){
            lock.lock();
            try{
                while (paused){
                    pauseCondition.awaitUninterruptibly();
                }
            }finally {
                lock.unlock();
            }
        }
    }

    public boolean isPaused(){
        return paused;
    }

    public void pause(){
        lock.lock();
        try{
            paused = true;
        }finally {
            lock.unlock();
        }
    }

    /**
     * signalAll wakes every thread blocked in any await variant; when not paused nothing is
     * signalled.
     */
    public void resume(){

        lock.lock();
        try{
            if(paused){
                paused = false;
                pauseCondition.signalAll();
            }
        }finally {
            lock.unlock();
        }
    }
}
