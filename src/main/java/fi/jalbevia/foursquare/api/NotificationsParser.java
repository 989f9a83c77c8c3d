/*
 * Turns a JSON array of notification objects, each holding a "type" name and an "item" object,
 * into typed Notification wrappers in array order. NotificationType.getByName resolves the type
 * name, and the switch picks the entity class that JSONFieldParser.parseEntity fills from the
 * item. ignoreUnknownFields is passed through to parseEntity. It also decides whether an
 * unrecognised type name is skipped or rejected. JSON access errors are rethrown as
 * FoursquareApiException.
 */
package fi.jalbevia.foursquare.api;

import fi.jalbevia.foursquare.api.entities.notifications.BadgeNotification;
import fi.jalbevia.foursquare.api.entities.notifications.LeaderboardNotification;
import fi.jalbevia.foursquare.api.entities.notifications.MayorshipNotification;
import fi.jalbevia.foursquare.api.entities.notifications.MessageNotification;
import fi.jalbevia.foursquare.api.entities.notifications.Notification;
import fi.jalbevia.foursquare.api.entities.notifications.NotificationType;
import fi.jalbevia.foursquare.api.entities.notifications.ScoreNotification;
import fi.jalbevia.foursquare.api.entities.notifications.TipAlertNotification;
import fi.jalbevia.foursquare.api.entities.notifications.TipNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsParser {

  /**
   * The class holds only static methods, so it is never instantiated.
   */
  private NotificationsParser() {
  }
  
  /**
   * An empty array yields an empty list. Any malformed element makes the whole call throw, and no
   * partial list is returned.
   */
  public static List<Notification<?>> parseNotifications(JSONArray jsonArray, boolean ignoreUnknownFields) throws FoursquareApiException {
    List<Notification<?>> notifications = new ArrayList<Notification<?>>();
    
    try {
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        JSONObject jsonNotification = jsonArray.getJSONObject(i);
        
        // Both "type" and "item" must be present, even for elements that are later skipped as
        // unknown.
        String jsonNotificationType = jsonNotification.getString("type");
        JSONObject item = jsonNotification.getJSONObject("item");
        // A null result means the name matches no known type.
        NotificationType notificationType = NotificationType.getByName(jsonNotificationType);
        
        if (notificationType != null) {
          // Each case casts the parse result to the same class it passed in, so a new type needs
          // its class used in both places.
          switch (notificationType) {
            case Badge:
              BadgeNotification badge = (BadgeNotification) JSONFieldParser.parseEntity(BadgeNotification.class, item, ignoreUnknownFields);
              notifications.add(new Notification<BadgeNotification>(notificationType, badge));
            break;
            case Leaderboard:
              LeaderboardNotification leaderboard = (LeaderboardNotification) JSONFieldParser.parseEntity(LeaderboardNotification.class, item, ignoreUnknownFields);
              notifications.add(new Notification<LeaderboardNotification>(notificationType, leaderboard));
            break;
            case Mayorship:
              MayorshipNotification mayorship = (MayorshipNotification) JSONFieldParser.parseEntity(MayorshipNotification.class, item, ignoreUnknownFields);
              notifications.add(new Notification<MayorshipNotification>(notificationType, mayorship));
            break;
            case Message:
              MessageNotification message = (MessageNotification) JSONFieldParser.parseEntity(MessageNotification.class, item, ignoreUnknownFields);
              notifications.add(new Notification<MessageNotification>(notificationType, message));
            break;
            case Tip:
              TipNotification tip = (TipNotification) JSONFieldParser.parseEntity(TipNotification.class, item, ignoreUnknownFields);
              notifications.add(new Notification<TipNotification>(notificationType, tip));
            break;
            case TipAlert:
              TipAlertNotification tipAlert = (TipAlertNotification) JSONFieldParser.parseEntity(TipAlertNotification.class, item, ignoreUnknownFields);
              notifications.add(new Notification<TipAlertNotification>(notificationType, tipAlert));
            break;
            case Score:
              ScoreNotification score = (ScoreNotification) JSONFieldParser.parseEntity(ScoreNotification.class, item, ignoreUnknownFields);
              notifications.add(new Notification<ScoreNotification>(notificationType, score));
            break;
            // This is reached only by an enum constant that has no case here. It throws even when
            // ignoreUnknownFields is true.
            default:
              throw new FoursquareApiException("Unknown notification type: " + jsonNotificationType);
          }
        } else {
          // For example, type "foo" is silently skipped when ignoreUnknownFields is true, and
          // throws when it is false.
          if (!ignoreUnknownFields) {
            throw new FoursquareApiException("Unknown notification type: " + jsonNotificationType);
          }
        }
      }
      
      return notifications;
    } catch (JSONException e) {
      // The JSONException is kept as the cause of the thrown exception.
      throw new FoursquareApiException(e);
    }
  }
}
