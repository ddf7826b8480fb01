package app.download;

public class DomainPartLimit {
}
