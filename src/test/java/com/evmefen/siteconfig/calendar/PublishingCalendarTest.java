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

		PublishingDate next = cal.getNextDate(new PublishingDate(20260110), false);
		assertEquals(20260112, next.getIssueDate());
		assertEquals(7, next.getIssueNumber());

		next = cal.getNextDate(new PublishingDate(20260117), false);
		assertEquals(20260118, next.getIssueDate());
		assertEquals(13, next.getIssueNumber());
	}
}
