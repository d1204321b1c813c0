/*
 * Runs the system netstat command and returns everything it prints as a single string. main reads
 * two integers from the command line and prints the result of startScan.
 */
package com.norsalor.ftp.server;

import java.io.DataInputStream;

public class ScanTest {


    public String startScan(String host,int startPort,int endPort,boolean exit){
        StringBuffer s=new StringBuffer();
        try{
            Runtime r=Runtime.getRuntime();
            String pgm="netstat";
            Process p=r.exec(pgm);
            DataInputStream stdOut=new DataInputStream(p.getInputStream());
            byte[] bt=new byte[1];
            // Reads one byte at a time and casts each byte directly to a char. If the command
            // fails, the stack trace is printed and the text collected so far is returned.
            while(stdOut.read(bt)!=-1){
                s.append((char)bt[0]);
            }
            stdOut.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return s.toString();
    }
    /**
     * args[0] and args[1] must both be integers; otherwise parseInt or the array access throws
     * before any scan runs.
     */
    public static void main(String[] args) throws Exception{
        ScanTest test=new ScanTest();
        String s=test.startScan("localhost",Integer.parseInt(args[0]),Integer.parseInt(args[1]),false);
        System.out.println(s);
    }
}
