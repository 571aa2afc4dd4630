/*
 * Gathers an OSM relation's id, members and tags during parsing, then either turns a
 * turn-restriction relation into a Restriction or writes the relation back as XML. clear lets one
 * instance be reused for the next relation.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Relation {

	private Integer id;
	private List<Member> members = new ArrayList<Member>();
	private List<Tag> tags = new ArrayList<Tag>();
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getId() {
		return id;
	}
	
	public List<Member> getMembers() {
		return members;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void addMember(String type, String ref, String role) {
		Member m = new Member();
		m.setType(type);
		m.setRef(ref);
		m.setRole(role);
		members.add(m);
	}
	
	public void addTag(String k, String v) {
		tags.add(new Tag(k,v));
	}
	
	public void clear() {
		// The id becomes 0 rather than null.
		id = 0;
		members.clear();
		tags.clear();
	}

	public Restriction toRestriction() {
		int fromRef = 0; 
		int toRef = 0; 
		int viaRef = 0; 
		int type = 0; 
		// Keeps the last "from" and "to" way refs and the last "via" node ref; other types and
		// roles are ignored. Way refs use Integer.parseInt, so a ref outside int range throws
		// NumberFormatException.
		for (Member member : members) {
			String t = member.getType();
			String role = member.getRole();
			String ref = member.getRef();
			if ("way".equals(t)) {
				if ("from".equals(role)) {
					fromRef = Integer.parseInt(ref);
				} else
				if ("to".equals(role)) {
					toRef = Integer.parseInt(ref);
				}
			} else
			if ("node".equals(t)) {
				if ("via".equals(role)) {
					viaRef = Utils.parseUnsignedInt(ref);
				}
			}
		}

		int restrictionTagCount = 0;
		// Each "restriction" tag's value is ORed into type, so several tags combine into one bit
		// set; unrecognised values add nothing.
		for (Tag tag : tags) {
			if ("restriction".equals(tag.getK())) {
				restrictionTagCount++;
				String v = tag.getV();
				if ("no_left_turn".equals(v)) type |= Restriction.NO_LEFT_TURN; else
				if ("no_right_turn".equals(v)) type |= Restriction.NO_RIGHT_TURN; else
				if ("no_straight_on".equals(v)) type |= Restriction.NO_STRAIGHT_ON; else
				if ("only_left_turn".equals(v)) type |= Restriction.ONLY_LEFT_TURN; else
				if ("only_right_turn".equals(v)) type |= Restriction.ONLY_RIGHT_TURN; else
				if ("only_straight_on".equals(v)) type |= Restriction.ONLY_STRAIGHT_ON; else
				if ("no_u_turn".equals(v)) type |= Restriction.NO_U_TURN;
				// Warns from the second restriction tag onward, once for each extra tag.
				if (restrictionTagCount > 1) {
					System.out.println("WARNING Multiple restrictions detected in Relation ID:" + id + 
							"\n        Changing type from " + Restriction.type2String(type) + 
							" to " + Restriction.type2String(type));
				}  
			}
		}

		// A missing from, via or to yields null; 0 counts as missing, so a ref that really is 0 is
		// rejected too.
		if (viaRef == 0 || fromRef == 0 || toRef == 0) {
			return null;
		}

		Restriction restriction = new Restriction();
		restriction.setFromRef(fromRef);
		restriction.setViaRef(viaRef);
		restriction.setToRef(toRef);
		restriction.setType(type);
		return restriction;
	}

	public void writelnOsmXmlRelation(OutputStream os) {
		try {
			String s = "  <relation id='" + id + "'>\n";

			for (Member member : members) {
				s += "    <member type='" +member.getType() + "' " +
 					"ref='" + member.getRef() + "' role='" + Utils.escapeXml(member.getRole()) + "' " + 
 					"/>\n";
			}
			
			for (Tag tag : tags) {
				s += "    <tag k='" + tag.getK() + "' v='" + Utils.escapeXml(tag.getV()) + "'/>\n";
			}
			
			s += "  </relation>\n";
			
			// The whole element is built as one string and written as UTF-8; only roles and tag
			// values pass through escapeXml.
			os.write(s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
