/*
 * Computes fixed money, experience and character experience rewards per mission type for tiers 1
 * to 6, and delegates item reward choices to B7Auftrag with a catalog snapshot. The tables are
 * indexed by tier minus one. CLEAR_AND_FETCH rejects tier 1 in all three reward methods through
 * requiredTier.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;

public final class MissionRewardService {
 public enum MissionType{FETCH_SUPPLIES,FETCH_MEDICAL,FETCH_TOOLS,CLEAR,CLEAR_AND_FETCH,GENERATOR_AND_CLEAR,OPEN_TRADE_ROUTE,BURIED_SUPPLIES}
 /**
  * Tier multipliers in tenths: tier 4 is 45, which is 4.5 times the base.
  */
 static final int[] TIER_MULTIPLIER_TENTHS={10,20,30,45,60,80};
 public int moneyReward(MissionType type,int tier){
  if(tier<1||tier>6)throw new IllegalArgumentException("mission tier must be 1..6");
  return switch(type){
   case FETCH_SUPPLIES,FETCH_MEDICAL,FETCH_TOOLS,BURIED_SUPPLIES->(new int[]{10,20,35,60,120,300})[tier-1];
   // For example, CLEAR at tier 3 reads index 2 and pays 90.
   case CLEAR->(new int[]{40,60,90,140,240,400})[tier-1];
   case CLEAR_AND_FETCH->requiredTier(type,tier,new int[]{0,70,110,170,280,500});
   case GENERATOR_AND_CLEAR->(new int[]{60,80,150,220,320,450})[tier-1];
   // Grows linearly: tier 3 gives 20 + 30 = 50.
   case OPEN_TRADE_ROUTE->20+tier*10;
  };
 }
 public int experienceReward(MissionType type,int tier){
  if(tier<1||tier>6)throw new IllegalArgumentException("mission tier must be 1..6");
  int base=switch(type){
   case FETCH_SUPPLIES,FETCH_MEDICAL,FETCH_TOOLS,BURIED_SUPPLIES->60;
   case CLEAR->80;
   case CLEAR_AND_FETCH,GENERATOR_AND_CLEAR->100;
   case OPEN_TRADE_ROUTE->0;
  };
  // OPEN_TRADE_ROUTE returns a flat 50 at every tier, after the tier check has passed.
  if(type==MissionType.OPEN_TRADE_ROUTE)return 50;
  if(type==MissionType.CLEAR_AND_FETCH){
   // Called only for its tier check. It throws at tier 1, and the returned zero is discarded.
   requiredTier(type,tier,new int[6]);
  }
  // Multiplies before dividing. CLEAR at tier 4 gives 80 * 45 / 10 = 360, and the fetch types at
  // tier 6 give 60 * 80 / 10 = 480.
  return base*TIER_MULTIPLIER_TENTHS[tier-1]/10;
 }
 public int characterExperienceReward(MissionType type,int tier){
  Objects.requireNonNull(type,"mission type");
  if(tier<1||tier>6)throw new IllegalArgumentException("mission tier must be 1..6");
  return switch(type){
   case FETCH_SUPPLIES,FETCH_MEDICAL,FETCH_TOOLS,BURIED_SUPPLIES->(new int[]{2500,3750,5000,6250,12500,20000})[tier-1];
   case CLEAR->(new int[]{3000,4500,6000,7500,15000,24000})[tier-1];
   case CLEAR_AND_FETCH->requiredTier(type,tier,new int[]{0,5060,6750,8400,16900,27000});
   case GENERATOR_AND_CLEAR->(new int[]{3000,5060,6750,8400,16900,27000})[tier-1];
   case OPEN_TRADE_ROUTE->500;
  };
 }
 public String currencyItem(){return "b7_core:dollars";}
 /**
  * This overload reads the current catalog snapshot from TraderCatalog.get() on each call.
  */
 public List<TraderCatalogEntry> itemChoices(long seed,String questId,MissionType type,int tier){return itemChoices(TraderCatalog.get().snapshot(),seed,questId,type,tier);}
 public List<TraderCatalogEntry> itemChoices(TraderCatalog.Snapshot catalog,long seed,String questId,MissionType type,int tier){
  return B7Auftrag.belohnungen(catalog,seed,questId,type,tier);}

 private static boolean categoryAllowed(MissionType type,TraderCategory category){return B7Auftrag.kategorie(type,category);}
 private record ScoredEntry(TraderCatalogEntry entry,long score){}
 /**
  * The leading zero in the callers' tables is never read, because tier 1 throws first.
  */
 private static int requiredTier(MissionType type,int tier,int[] rewards){if(tier==1)throw new IllegalArgumentException(type+" is not offered at tier 1");return rewards[tier-1];}
 /**
  * Hashes each part's String.valueOf as UTF-8, with a byte 31 between parts, so the parts "a","bc"
  * and "ab","c" hash differently. The first eight digest bytes become a long with the sign bit
  * cleared, giving a value from 0 to Long.MAX_VALUE. A missing SHA-256 provider becomes an
  * IllegalStateException.
  */
 private static long stableHash(Object... parts){try{MessageDigest md=MessageDigest.getInstance("SHA-256");for(int i=0;i<parts.length;i++){if(i>0)md.update((byte)31);md.update(String.valueOf(parts[i]).getBytes(StandardCharsets.UTF_8));}return ByteBuffer.wrap(md.digest(),0,Long.BYTES).getLong()&Long.MAX_VALUE;}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
 private static String itemName(ScoredEntry value){return value.entry().item();}
 private static ScoredEntry scoreEntry(long seed,String questId,MissionType type,int tier,TraderCatalogEntry entry){return new ScoredEntry(entry,stableHash(seed,questId,type.name(),tier,entry.item()));}
 private static boolean categoryMatches(MissionType type,TraderCatalogEntry entry){return categoryAllowed(type,entry.parsedCategory());}
 private static boolean notGuaranteed(TraderCatalogEntry entry){return !entry.guaranteed();}
 /**
  * Both trader tier bounds are inclusive.
  */
 private static boolean tierInRange(int tier,TraderCatalogEntry entry){return entry.minTraderTier()<=tier&&tier<=entry.maxTraderTier();}
}
