/*
 * Orders discussion entries by subject, author or date, ascending or descending, through six
 * shared instances that each hold one strategy object chosen at construction. compare checks that
 * both arguments are entries and hands them to that strategy. Subject and author ties fall back to
 * the newest-first date order. The subject strategies also strip a leading reply prefix, so a
 * reply sorts next to the message it answers.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.object.DiscussionEntry;

import java.text.Collator;
import java.util.Comparator;

public class DiscussionComparator implements Comparator
{
 /**
  * Shared by every strategy; compares by the rules of the JVM default locale at class load.
  */
 private static Collator defaultCollator = Collator.getInstance();
 private static interface CompareStrategy { int compare(DiscussionEntry d1, DiscussionEntry d2); }
 private static final int SUBJECT_TYPE = 1;
 private static final int DATE_TYPE = 2;
 private static final int AUTHOR_TYPE = 3;

 /**
  * The constructor is private, so these six are the only instances and each gets a strategy for a
  * known type.
  */
 public static final DiscussionComparator SUBJECT_ASC = new DiscussionComparator(SUBJECT_TYPE, true);
 public static final DiscussionComparator SUBJECT_DESC = new DiscussionComparator(SUBJECT_TYPE, false);
 public static final DiscussionComparator AUTHOR_ASC = new DiscussionComparator(AUTHOR_TYPE, true);
 public static final DiscussionComparator AUTHOR_DESC = new DiscussionComparator(AUTHOR_TYPE, false);
 public static final DiscussionComparator DATE_ASC = new DiscussionComparator(DATE_TYPE, true);
 public static final DiscussionComparator DATE_DESC = new DiscussionComparator(DATE_TYPE, false);

 private CompareStrategy compareStrategy = null;
 /**
  * Read only by equals; the direction is not stored, so an ascending and a descending comparator
  * on the same field compare equal.
  */
 private int type = -1;

 private DiscussionComparator(int type, boolean ascending)
 {
  this.type = type;
  if (ascending)
  {
   if (type == SUBJECT_TYPE)
    compareStrategy = new SubjectCompareAscStrategy();
   else if (type == DATE_TYPE)
    compareStrategy = new DateCompareAscStrategy();
   else if (type == AUTHOR_TYPE)
    compareStrategy = new AuthorCompareAscStrategy();
  }
  else
  {
   if (type == SUBJECT_TYPE)
    compareStrategy = new SubjectCompareDescStrategy();
   else if (type == DATE_TYPE)
    compareStrategy = new DateCompareDescStrategy();
   else if (type == AUTHOR_TYPE)
    compareStrategy = new AuthorCompareDescStrategy();
  }
 }

 @Override
 public int compare(Object o1, Object o2)
 {
  // Any other pair, including a null, is reported as equal rather than throwing.
  if (o1 instanceof DiscussionEntry && o2 instanceof DiscussionEntry)
  {
   DiscussionEntry d1 = (DiscussionEntry) o1;
   DiscussionEntry d2 = (DiscussionEntry) o2;
   return compareStrategy.compare(d1, d2);
  }
  else
  {
   return 0;
  }
 }

 @Override
 public boolean equals(Object obj)
 {
  if (obj instanceof DiscussionComparator)
  {
   DiscussionComparator test = (DiscussionComparator) obj;
   return (test.type == this.type);
  }
  else
  {
   return false;
  }
 }


 /**
  * Matched against lowercased subjects, so "Re:" and "RE:" also count; its three characters are
  * what the strategies cut off.
  */
 private static String RE = "re:";

 private static class SubjectCompareAscStrategy implements CompareStrategy
 {
  @Override
  public int compare(DiscussionEntry d1, DiscussionEntry d2)
  {
   String s1 = d1.getSubject().toLowerCase();
   String s2 = d2.getSubject().toLowerCase();
   boolean s1re = false, s2re = false;
   // Only text after the prefix is trimmed, so "Hello" and "re: hello" both become "hello", while
   // " hello" would not match them.
   if (s2.startsWith(DiscussionComparator.RE))
   {
    s2 = s2.substring(3, s2.length()).trim();
    s2re = true;
   }
   if (s1.startsWith(DiscussionComparator.RE))
   {
    s1 = s1.substring(3, s1.length()).trim();
    s1re = true;
   }

   // Same thread after stripping: the original sorts before its replies, e.g. d1 "Hello" and d2
   // "re: hello" gives -1; two originals or two replies fall back to newest first.
   if (s1.equals(s2))
   {
    if (s2re && !s1re)
     return -1;
    else if (s1re && !s2re)
     return 1;
    else
     return DATE_DESC.compare(d1, d2);
   }
   else
   {
    // Different threads are ordered by locale collation of the stripped, lowercased subjects.
    return defaultCollator.compare(s1, s2);
   }
  }

 }

 private static class SubjectCompareDescStrategy implements CompareStrategy
 {
  @Override
  public int compare(DiscussionEntry d1, DiscussionEntry d2)
  {
   String s1 = d1.getSubject().toLowerCase();
   String s2 = d2.getSubject().toLowerCase();
   boolean s1re = false, s2re = false;
   if (s2.startsWith(DiscussionComparator.RE))
   {
    s2 = s2.substring(3, s2.length()).trim();
    s2re = true;
   }
   if (s1.startsWith(DiscussionComparator.RE))
   {
    s1 = s1.substring(3, s1.length()).trim();
    s1re = true;
   }
   // Tie handling matches the ascending strategy, so originals precede replies and newer posts
   // come first in either direction.
   if (s1.equals(s2))
   {
    if (s2re && !s1re)
     return -1;
    else if (s1re && !s2re)
     return 1;
    else
     return DATE_DESC.compare(d1, d2);
   }
   else
   {
    // Arguments are swapped relative to the ascending strategy to reverse thread order.
    return defaultCollator.compare(s2, s1);
   }
  }
 }

 private static class AuthorCompareAscStrategy implements CompareStrategy
 {
  @Override
  public int compare(DiscussionEntry d1, DiscussionEntry d2)
  {
   if (d1.getAuthor().toLowerCase().equals(d2.getAuthor().toLowerCase()))
    return DATE_DESC.compare(d1, d2);
   else
    return defaultCollator.compare(d1.getAuthor().toLowerCase(), d2.getAuthor().toLowerCase());
  }
 }

 private static class AuthorCompareDescStrategy implements CompareStrategy
 {
  @Override
  public int compare(DiscussionEntry d1, DiscussionEntry d2)
  {
   if (d1.getAuthor().toLowerCase().equals(d2.getAuthor().toLowerCase()))
   {
    return DATE_DESC.compare(d1, d2);
   }
   else
   {
    // Swapped arguments give reverse name order; the date tie-break is not reversed.
    return defaultCollator.compare(d2.getAuthor().toLowerCase(), d1.getAuthor().toLowerCase());
   }
  }
 }

 private static class DateCompareAscStrategy implements CompareStrategy
 {
  @Override
  public int compare(DiscussionEntry d1, DiscussionEntry d2)
  {
   // compare rather than subtract, so distant dates cannot overflow an int
   return d1.getDate() < d2.getDate() ? -1 : (d1.getDate() == d2.getDate() ? 0 : 1);
  }
 }

 private static class DateCompareDescStrategy implements CompareStrategy
 {
  @Override
  public int compare(DiscussionEntry d1, DiscussionEntry d2)
  {
   // Operands are swapped, so the later date sorts first; e.g. d1 dated 200 and d2 dated 100 gives
   // -1.
   return d2.getDate() < d1.getDate() ? -1 : (d2.getDate() == d1.getDate() ? 0 : 1);
  }
 }
}
