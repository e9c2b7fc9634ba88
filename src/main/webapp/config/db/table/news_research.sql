create table news_research
(
id int identity not null,
news_id int null,
name varchar(1000) null,
displayorder int null,
score int null,
needreason int null,
primary key (id)
)
