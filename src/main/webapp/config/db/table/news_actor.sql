create table news_actor
(
id varchar(50) not null,
newsid int null,
userid int null,
primary key (id)
)
