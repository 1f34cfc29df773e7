package com.evmefen.siteconfig.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.evmefen.siteconfig.PropertyImpl;

public class PublishingCalendarTest {

	@Test
	public void nextDateSkipsExcludedDaysAndCountsIssues() throws Exception {
		// daily from Monday 5 January 2026, no issue on Sundays, one extra issue on Sunday 18
		PublishingCalendar cal = new PublishingCalendar(PropertyImpl.load(new InputSource(new StringReader(
			"<calendar type='daily' firstDate='20260105' firstIssue='1'>"
			+ "<exclude><day name='Sunday'/></exclude><include><date name='20260118'/></include></calendar>")), null));

		// issues 1 to 6 fall on 5 to 10 January, and Sunday 11 is skipped, so Monday 12 is issue 7
		PublishingDate next = cal.getNextDate(new PublishingDate(20260110), false);
		assertEquals(20260112, next.getIssueDate());
		assertEquals(7, next.getIssueNumber());

		// Monday 12 to Saturday 17 are issues 7 to 12, so the included Sunday 18 is issue 13
		next = cal.getNextDate(new PublishingDate(20260117), false);
		assertEquals(20260118, next.getIssueDate());
		assertEquals(13, next.getIssueNumber());

		// a bimonthly calendar keeps what is included in the months it skips, but no day that a month lacks
		cal = new PublishingCalendar(PropertyImpl.load(new InputSource(new StringReader(
			"<calendar type='bimonthly' firstDate='20260115' firstIssue='1'>"
			+ "<include><monthDay name='31'/><yearDay name='0220'/></include></calendar>")), null));
		// the included 31st comes before the next regular date
		assertEquals(20260131, cal.getNextDate(new PublishingDate(20260116), false).getIssueDate());
		// 20 February is included even though February is a skipped month
		assertEquals(20260220, cal.getNextDate(new PublishingDate(20260131), false).getIssueDate());
		// there is no 31 February, so the next date is the regular 15 March
		assertEquals(20260315, cal.getNextDate(new PublishingDate(20260220), false).getIssueDate());
	}
}
