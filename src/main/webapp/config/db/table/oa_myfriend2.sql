create table oa_myfriend2
(
id int identity not null,
group_id int null,
user_id int null,
displayorder int null,
primary key (id)
)
