package com.lormevio;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;

public class SRV {
  // service discovery: the DNS SRV record of host with the lowest priority, as "target:port";
  // null when the lookup fails or finds none. The DNS server is JNDI's default or java.naming.provider.url.
  public static String getOne(String host) {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

    String best = null;
    // Any parsed priority beats this start; with ties the first record listed stays, and weight is
    // never read.
    int bestPriority = Integer.MAX_VALUE;

    try {
      NamingEnumeration<?> records = new InitialDirContext(env).getAttributes(host, new String[] {"SRV"}).get("SRV").getAll();

      while (records.hasMore()) {
        String[] fields = records.next().toString().split(" "); // priority weight port target
        int priority = Integer.parseInt(fields[0]);
        // Drops the root dot that ends the target, so "a.b." gives "a.b".
        String target = fields[3].endsWith(".") ? fields[3].substring(0, fields[3].length() - 1) : fields[3];

        if (priority < bestPriority) {
          bestPriority = priority;
          best = target + ":" + fields[2];
        }
      }
    } catch (Exception ex) {
      // A malformed record also ends here, and no record is returned.
      return null;
    }

    return best;
  }
}
